// Stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound), a device that no
// registry serves. It plays nothing, enough for the game to run.
package com.nokia.mid.sound;

public class Sound
{
    public Sound(byte[] data, int type)
    {
    }

    public void play(int loops)
    {
    }

    public void stop()
    {
    }
}
