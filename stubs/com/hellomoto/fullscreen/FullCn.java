/*
 * Stand-in for the handset maker's full-screen canvas, which no registry serves. It is a plain
 * Canvas and nothing more: it does not switch to full-screen mode, so the emulator keeps its soft
 * keys and the splash's "menu" command can be reached.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
