package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the porting layer's MIDlet base class, which no registry serves. It adds nothing:
 * Midlet implements the MIDlet lifecycle itself.
 */
public abstract class MIDhack extends MIDlet {
}
