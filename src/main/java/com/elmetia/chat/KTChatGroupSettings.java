package com.elmetia.chat;

import com.elmetia.core.panel.PanelHost;

/**
 * How the group chat window is shown: its host, whether it has a close button and a title bar,
 * and the game's skin number.
 */
public class KTChatGroupSettings
{
    public PanelHost container;
    public boolean closeable;
    public boolean useTitleBar;
    public int skin;
}
