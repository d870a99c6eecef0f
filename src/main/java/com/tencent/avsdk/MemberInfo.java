package com.tencent.avsdk;

/**
 * A member of the AV room.
 */
public class MemberInfo {
    public String identifier;

    public MemberInfo(String identifier) {
        this.identifier = identifier;
    }
}
