package com.zalroren.base.exceptions;

import java.io.Serializable;

/**
 * Describes an error: severity, English and Chinese descriptions, optional
 * details, id, classification and application extension.
 */
public class ErrorStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String severity;
    private final String englishDescription;
    private final String chineseDescription;
    private String details;
    protected String errorID;
    protected String classification;
    protected transient Object applicationExtension;

    public ErrorStatus(String severity, String englishDescription, String chineseDescription) {
        this.severity = severity;
        this.englishDescription = englishDescription;
        this.chineseDescription = chineseDescription;
    }

    /** An error of severity "E" with description in both languages. */
    public ErrorStatus(String description) {
        this("E", description, description);
    }

    /** @return the id, or null if none */
    public String getErrorID() {
        return errorID;
    }

    /** @return the classification, or null if none */
    public String getClassification() {
        return classification;
    }

    public boolean hasClassification() {
        return classification != null && classification.length() > 0;
    }

    public String getSeverity() {
        return severity;
    }

    public String getEnglishDescription() {
        return englishDescription;
    }

    public String getChineseDescription() {
        return chineseDescription;
    }

    /** @return the details, or null if none */
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /** @return the application extension, or null if none */
    public Object getApplicationExtension() {
        return applicationExtension;
    }

    public String toString() {
        return severity + (errorID == null ? "" : " " + errorID) + ": " + englishDescription;
    }
}
