/*
 * Holds an area code and a name; toString returns the name, so views that display toString show
 * the name.
 */
package com.pelderex.imdt.entity;

/**
 * 地区：编码和名称(选择器显示名称)
 */
public class AddressEntity {
    private String code;
    private String name;

    public AddressEntity(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
