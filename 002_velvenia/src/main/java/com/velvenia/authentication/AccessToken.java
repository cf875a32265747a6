package com.velvenia.authentication;

public record AccessToken(String value) {
    public String getValue() {
        return value;
    }
}
