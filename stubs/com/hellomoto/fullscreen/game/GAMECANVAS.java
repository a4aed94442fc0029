package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Stand-in for the handset maker's full-screen game canvas, which only its phones carry: a plain
 * MIDP GameCanvas that hands every key press and release to KEYPRESSED and KEYRELEASED.
 */
public abstract class GAMECANVAS extends GameCanvas {
	protected GAMECANVAS(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);
}
