package ch.srg.analytics.tagcommander;

/**
 * Environment the hits are reported for; its name is the label value.
 */
public enum Environment {
    prod,
    preprod
}
