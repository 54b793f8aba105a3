package com.arellomobile.gameengine;

/**
 * Marker interface that indicates that application class implements event sink
 * factory for game activities
 */
public interface IGameApplication {
	/** Creates the game activity event sink */
	IGameActivityEventSink createGameActivityEventSink();
}
