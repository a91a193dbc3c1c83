/*
 * Groups every catalog-screen callback (login, navigation, search, selection, playback, favorites,
 * accounts, parental PIN, EPG and progress saving) into one immutable value, so a single object is
 * passed instead of many parameters; it holds no state or logic of its own.
 */
package com.mivizo.feature.catalog

import com.mivizo.core.Account
import com.mivizo.core.CatalogItem
import com.mivizo.core.WatchProgress

/**
 * Nullable parameters (the fourth login String, category, selection, preview and PIN) accept null
 * as an input. Data-class equality compares the lambda references themselves.
 */
data class SunsetActions(
    val onLogin: (String, String, String, String?) -> Unit,
    val onDemo: () -> Unit,
    val onLogout: () -> Unit,
    val onSection: (SunsetSection) -> Unit,
    val onQuery: (String) -> Unit,
    val onCategory: (String?) -> Unit,
    val onSelect: (CatalogItem?) -> Unit,
    val onDismissDetails: () -> Unit,
    val onPlay: (CatalogItem, Long) -> Unit,
    val onFavorite: (CatalogItem) -> Unit,
    val onTrailer: (String) -> Unit,
    val onRefresh: () -> Unit,
    val onLanguage: (String) -> Unit,
    val onClearHistory: () -> Unit,
    val onAddPanel: (CatalogItem) -> Unit,
    val onDismissPanelPicker: () -> Unit,
    val onSwitchAccount: (Account) -> Unit,
    val onPreview: (CatalogItem?) -> Unit,
    val onRemoveAccount: (Account) -> Unit,
    val onMultiview: () -> Unit,
    val onAdultSection: () -> Unit,
    val onPin: (String?) -> Unit,
    val onDismissPin: () -> Unit,
    val onParentalLock: (Boolean) -> Unit,
    val onChangePin: () -> Unit,
    val onLockAgain: () -> Unit,
    val onLoadEpg: (CatalogItem) -> Unit,
    val onSaveProgress: (WatchProgress) -> Unit,
)
