package com.five_corp.ad.internal.handler;

/** A message handler: handles one message. */
public interface MessageHandler {
    void handle(Object msg);
}
