package com.mivizo.feature.catalog

import com.mivizo.core.Account
import com.mivizo.core.CatalogItem
import com.mivizo.core.Category
import com.mivizo.core.ContentDetails
import com.mivizo.core.EpgEntry
import com.mivizo.core.Episode
import com.mivizo.core.SeriesProgress
import com.mivizo.core.WatchProgress

/** Estado de pantalla del catálogo. */
data class SunsetUiState(
    val account: Account? = null,
    val isDemo: Boolean = false,
    val fromCache: Boolean = false,
    val providerUsesHttps: Boolean = true,
    val loading: Boolean = false,
    val storedLogin: Boolean = false,
    val error: String? = null,
    val section: SunsetSection = SunsetSection.HOME,
    val query: String = "",
    val categoryId: String? = null,
    val items: List<CatalogItem> = emptyList(),
    /** Último listado completo preparado. */
    val visibleItems: List<CatalogItem> = emptyList(),
    /** Destino cuyo contenido completo sigue representado por [visibleItems]. */
    val visibleSection: SunsetSection? = null,
    val visibleCategoryId: String? = null,
    val featuredItems: List<CatalogItem> = emptyList(),
    val continueItems: List<CatalogItem> = emptyList(),
    val liveItems: List<CatalogItem> = emptyList(),
    val trendRows: List<TrendRow> = emptyList(),
    val tmdbFicha: TmdbFicha? = null,
    val categories: List<Category> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val progress: List<WatchProgress> = emptyList(),
    val selectedDetails: ContentDetails? = null,
    val detailsLoading: Boolean = false,
    val epg: List<EpgEntry> = emptyList(),
    val language: String = "es",
    val savedAccounts: List<Account> = emptyList(),
    val showPanelPicker: Boolean = false,
    val previewItem: CatalogItem? = null,
    val parentalLock: Boolean = true,
    val hasPin: Boolean = false,
    val adultUnlocked: Boolean = false,
    val adultCount: Int = 0,
    val pinMode: String? = null,
    val pinError: Boolean = false,
    val presetServerUrl: String = "",
    val lastServerUrl: String = "",
    val seriesProgress: Map<String, SeriesProgress> = emptyMap(),
    val episodeSeries: Map<String, String> = emptyMap(),
    val epgByKey: Map<String, List<EpgEntry>> = emptyMap(),
    val nextEpisode: Episode? = null,
) {
    /** El control parental está activo y la sección adulta sigue bloqueada. */
    val adultLocked: Boolean
        get() = parentalLock && !adultUnlocked

    /** El listado visible corresponde a la sección y categoría actuales. */
    val listReady: Boolean
        get() = visibleSection == section && visibleCategoryId == categoryId
}
