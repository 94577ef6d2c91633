package com.pelsavio.tmmssuite.featurelocker;

/** Thrown when the device cannot run a feature (e.g. no device admin API). */
public class FeatureUnsupportException extends Exception {
}
