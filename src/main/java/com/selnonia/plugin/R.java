package com.selnonia.plugin;

public final class R {
    private R() {}
}
