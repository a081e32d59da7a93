package com.brarator.chat.dagchat;

public final class R {
    private R() {}
}
