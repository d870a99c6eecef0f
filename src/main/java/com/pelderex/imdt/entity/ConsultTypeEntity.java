/*
 * Mutable holder for a subject's name, integer code and py. SortAdapter uses the first character
 * of py as the section letter.
 */
package com.pelderex.imdt.entity;

/**
 * 学科：名称、编码和拼音首字母
 */
public class ConsultTypeEntity {
    private String name;
    private int code;
    private String py;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getPy() {
        return py;
    }

    public void setPy(String py) {
        this.py = py;
    }
}
