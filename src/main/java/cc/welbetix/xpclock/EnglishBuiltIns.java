/*
 * Maps a fixed set of built-in labels to English by exact string match; any other value, such as a
 * name the user typed, comes back unchanged.
 */
package cc.welbetix.xpclock;

// Built-in names are stored in Chinese; translate them for English display.
final class EnglishBuiltIns {
    /**
     * A switch on a null string throws NullPointerException, so value must not be null.
     */
    static String translate(String value) {
        switch (value) {
            case "新昌县 · 浙江省": return "Xinchang · Zhejiang";
            case "A股 · 沪深": return "China A-shares · Shanghai / Shenzhen";
            case "苹果期货 · AP": return "Apple Futures · AP";
            case "开盘竞价": return "Opening auction";
            case "上午交易": return "Morning session";
            case "下午交易": return "Afternoon session";
            case "收盘竞价": return "Closing auction";
            case "上午一": return "Morning I";
            case "上午二": return "Morning II";
            case "沪深股票常规竞价时段；不含盘后固定价格交易。":
                return "Shanghai / Shenzhen regular auction sessions; excludes after-hours fixed-price trading.";
            case "郑州商品交易所 • 10:15–10:30 休息 • 日盘预设":
                return "Zhengzhou Commodity Exchange · Break 10:15–10:30 · Day sessions";
            default: return value;
        }
    }
}
