package com.mivizo.feature.catalog

/**
 * Holds every user-action callback as one value. As a data class, its equality compares each
 * lambda by reference, so rebuilding any lambda yields an unequal instance. Several callbacks take
 * nullable arguments (onCategory, onSelect, onPreview, onPin), so handlers must accept null.
 */
data class SunsetActions(
    val onLogin: (ProviderInput, ProviderInput, ProviderInput, EditProviderId?) -> Unit,
    val onDemo: () -> Unit,
    val onLogout: () -> Unit,
    val onSection: (String) -> Unit,
    val onQuery: (String) -> Unit,
    val onCategory: (String?) -> Unit,
    val onSelect: (ContentItem?) -> Unit,
    val onDismissDetails: () -> Unit,
    val onPlay: (ContentItem, String) -> Unit,
    val onFavorite: (ContentItem) -> Unit,
    val onTrailer: (ContentItem) -> Unit,
    val onRefresh: () -> Unit,
    val onLanguage: (Language) -> Unit,
    val onClearHistory: () -> Unit,
    val onAddPanel: (Provider) -> Unit,
    val onDismissPanelPicker: () -> Unit,
    val onSwitchAccount: (AccountSummary) -> Unit,
    val onPreview: (ContentItem?) -> Unit,
    val onRemoveAccount: (AccountSummary) -> Unit,
    val onMultiview: () -> Unit,
    val onAdultSection: () -> Unit,
    val onPin: (String?) -> Unit,
    val onDismissPin: () -> Unit,
    val onParentalLock: (Int) -> Unit,
    val onChangePin: () -> Unit,
    val onLockAgain: () -> Unit,
    val onLoadEpg: (ContentItem) -> Unit,
    val onSaveProgress: (PlaybackProgress) -> Unit,
)
