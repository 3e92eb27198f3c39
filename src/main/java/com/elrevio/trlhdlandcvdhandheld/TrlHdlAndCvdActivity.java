/*
 * Titanium's root activity for this app, with no behaviour added.
 */
package com.elrevio.trlhdlandcvdhandheld;

import org.appcelerator.titanium.TiRootActivity;

public final class TrlHdlAndCvdActivity
    extends TiRootActivity
{
}
