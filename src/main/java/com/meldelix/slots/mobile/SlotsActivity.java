package com.meldelix.slots.mobile;

import com.meldelix.game.GameActivity;

/**
 * The launcher activity of the slots game; all behaviour lives in GameActivity.
 */
public class SlotsActivity extends GameActivity
{
}
