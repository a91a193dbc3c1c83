package com.mivizo.feature.catalog

// Items carry no content type.
class PhoneLiveDefaultContentType : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?) = null
}
