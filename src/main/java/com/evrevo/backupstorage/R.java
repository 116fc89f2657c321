package com.evrevo.backupstorage;

public final class R {
    private R() {}
}
