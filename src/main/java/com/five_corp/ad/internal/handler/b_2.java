package com.five_corp.ad.internal.handler;

/** A message handler: handles one message. */
public interface b_2 {
    void a(Object msg);
}
