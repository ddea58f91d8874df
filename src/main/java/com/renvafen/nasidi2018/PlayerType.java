package com.renvafen.nasidi2018;

/**
 * How the audio service plays tracks; its ordinal is the PLAYER_TYPE extra of the service's
 * intents and broadcasts (0: STREAM).
 */
public enum PlayerType {
	STREAM
}
