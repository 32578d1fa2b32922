/*
 * Each constant carries in label the string comScore receives; the constant's own name is never
 * sent.
 */
package ch.srg.analytics.comscore;

/**
 * comScore label names.
 */
public enum ComscoreLabel {
    NS_AP_AN("ns_ap_an"),
    MP_V("mp_v"),
    MP_BRAND("mp_brand"),
    PAGE_TITLE("srg_title"),
    PAGE_CATEGORY("category"),
    PAGE_NAME("name"),
    PAGE_LEVEL_PREFIX("srg_n");

    public final String label;

    ComscoreLabel(String label) {
        this.label = label;
    }
}
