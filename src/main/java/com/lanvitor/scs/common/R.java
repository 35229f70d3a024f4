package com.lanvitor.scs.common;

public final class R {
}
