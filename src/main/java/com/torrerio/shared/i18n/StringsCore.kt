/*
 * Fills the English and Simplified Chinese tables in Strings with the core UI strings, and offers
 * one entry point that runs every registration lane. Each lane ends in Strings.register, which
 * merges its maps into the per-language tables with putAll, so the tables grow as lanes run. Until
 * registration has run, Strings.t finds nothing and renders the key itself.
 */
package com.torrerio.shared.i18n

/** Core chrome: nav tabs, the sign-in screen, common actions and the small Settings rows. */
internal fun registerCoreStrings() {
    // The first map goes into the EN table and the second into ZH; a key left out of the Chinese
    // map still renders via the English fallback in Strings.t, and a key left out of both renders
    // as the raw key.
    Strings.register(
        mapOf(
            "nav_calls" to "Calls", "nav_messages" to "Messages", "nav_contacts" to "Contacts", "nav_keypad" to "Keypad", "nav_settings" to "Settings",
            "sign_in" to "Sign in", "email" to "Email", "password" to "Password", "tagline" to "Your US numbers, one app.", "need_account" to "Need an account? Contact support.",
            "cancel" to "Cancel", "save" to "Save", "done" to "Done", "back" to "Back", "edit" to "Edit", "delete" to "Delete", "add" to "Add",
            "call" to "Call", "message" to "Message", "share" to "Share", "calling_from" to "Calling from", "no_number_yet" to "No number yet", "active" to "Active", "no_call_history" to "No call history",
            "all" to "All", "missed" to "Missed",
            "account" to "Account", "preferences" to "Preferences", "security" to "Security", "support" to "Support", "language" to "Language", "sign_out" to "Sign Out",
            "edit_profile" to "Edit Profile", "billing" to "Billing & Payments", "change_password" to "Change Password",
        ),
        mapOf(
            "nav_calls" to "通话", "nav_messages" to "短信", "nav_contacts" to "联系人", "nav_keypad" to "拨号", "nav_settings" to "设置",
            "sign_in" to "登录", "email" to "邮箱", "password" to "密码", "tagline" to "你的美国号码，一个 App 搞定。", "need_account" to "没有账号？联系客服。",
            "cancel" to "取消", "save" to "保存", "done" to "完成", "back" to "返回", "edit" to "编辑", "delete" to "删除", "add" to "添加",
            "call" to "拨打", "message" to "发信息", "share" to "分享", "calling_from" to "来电显示", "no_number_yet" to "还没有号码", "active" to "使用中", "no_call_history" to "暂无通话记录",
            "all" to "全部", "missed" to "未接",
            "account" to "账户", "preferences" to "偏好设置", "security" to "安全", "support" to "支持", "language" to "语言", "sign_out" to "退出登录",
            "edit_profile" to "编辑资料", "billing" to "账单与支付", "change_password" to "修改密码",
        ),
    )
}

/** Every `register*Strings` lane in one call. `Strings.register` just puts keys into the
 * tables, so calling this more than once is harmless. */
fun registerAllStrings() {
    // The lanes run in the order written; because putAll overwrites, a key set twice for the same
    // language keeps the value from the later call.
    registerCoreStrings(); registerMsgContactsStrings(); registerAuthFlowStrings(); registerSettingsStrings(); registerLiteStrings(); registerCallStrings()
    registerZhTwStrings(); registerJaStrings(); registerKoStrings(); registerEsStrings(); registerPtStrings(); registerFrStrings(); registerDeStrings()
    registerRuStrings(); registerIdStrings(); registerViStrings(); registerThStrings(); registerGroupStrings()
}
