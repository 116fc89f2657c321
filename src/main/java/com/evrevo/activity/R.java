package com.evrevo.activity;

public final class R {
    private R() {}
}
