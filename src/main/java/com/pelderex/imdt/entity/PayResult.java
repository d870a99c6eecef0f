/*
 * Extracts resultStatus from a raw payment result with a regex. The non-greedy group takes the
 * text between "resultStatus={" and the next "}", so "resultStatus={abc};memo={}" gives "abc". If
 * there is no match, the field stays null.
 */
package com.pelderex.imdt.entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果 "resultStatus={...};memo={...};result={...}"
 */
public class PayResult {
    private String resultStatus;

    public PayResult(String rawResult) {
        Matcher matcher = Pattern.compile("resultStatus=\\{(.*?)\\}").matcher(rawResult);
        if (matcher.find()) {
            resultStatus = matcher.group(1);
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
