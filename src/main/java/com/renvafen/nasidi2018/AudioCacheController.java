package com.renvafen.nasidi2018;

/**
 * A screen's handle on work it gave the cache service. The screens never hold one: they only drop
 * the handle when the service disconnects.
 */
final class AudioCacheController {
}
