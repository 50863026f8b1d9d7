package com.qualcomm.qti.devicestatisticsservice;

public final class R {
}
