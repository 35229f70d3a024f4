/*
 * Plain in-memory holder for one CsvTable row. It exposes the same five columns as public fields,
 * plus getters and setters, and toString prints every field.
 */
package com.lanvitor.android.sdk.dataupload.collect.db;

public class CsvEntity {

    public long id;
    public String code;
    /**
     * Held here as a long, while the matching CsvTable column is declared TEXT, so code that moves
     * values between them has to convert.
     */
    public long addTime;
    public String csvFields;
    public String csvValues;

    public long getAddTime() {
        return addTime;
    }

    public String getCode() {
        return code;
    }

    public String getCsvFields() {
        return csvFields;
    }

    public String getCsvValues() {
        return csvValues;
    }

    public long get_id() {
        return id;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCsvFields(String csvFields) {
        this.csvFields = csvFields;
    }

    public void setCsvValues(String csvValues) {
        this.csvValues = csvValues;
    }

    public void set_id(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "CsvEntity{" +
                "_id=" + id +
                ", code='" + code + '\'' +
                ", addTime=" + addTime +
                ", csvFields='" + csvFields + '\'' +
                ", csvValues='" + csvValues + '\'' +
                '\n' +
                '}';
    }
}
