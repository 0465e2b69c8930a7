package com.torrerio.shared.i18n

/**
 * The UI languages TorreRio knows. English is the default and the fallback for untranslated
 * strings.
 */
enum class Lang(val code: String, val label: String, val tag: String) {
    EN("en", "English", "en-US"),
    ZH("zh", "简体中文", "zh-CN"),
    /**
     * [code] is what Strings persists and matches saved values against, so each code must stay
     * unique; it differs from [tag] here and for PT.
     */
    ZH_TW("zh-TW", "繁體中文", "zh-TW"),
    JA("ja", "日本語", "ja-JP"),
    KO("ko", "한국어", "ko-KR"),
    ES("es", "Español", "es-US"),
    /**
     * The code is "pt-BR", not "pt", so a lookup by the bare "pt" code finds nothing.
     */
    PT("pt-BR", "Português (Brasil)", "pt-BR"),
    FR("fr", "Français", "fr-FR"),
    DE("de", "Deutsch", "de-DE"),
    RU("ru", "Русский", "ru-RU"),
    ID("id", "Bahasa Indonesia", "id-ID"),
    VI("vi", "Tiếng Việt", "vi-VN"),
    TH("th", "ไทย", "th-TH"),
}
