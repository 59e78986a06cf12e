package com.dalrira.news.sdk.report;

/**
 * The report servers: where records are posted first, where after that, and where the control
 * config is read.
 */
public class ReportConfig {
    final String primaryUrl;
    final String fallbackUrl;
    final String controlUrl;

    public ReportConfig(String primaryUrl, String fallbackUrl, String controlUrl) {
        this.primaryUrl = primaryUrl;
        this.fallbackUrl = fallbackUrl;
        this.controlUrl = controlUrl;
    }
}
