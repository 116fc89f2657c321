package com.evrevo.speech;

public final class R {
    private R() {}
}
