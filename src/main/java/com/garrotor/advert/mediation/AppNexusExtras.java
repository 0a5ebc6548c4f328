package com.garrotor.advert.mediation;

/**
 * The extras for the AppNexus adapter.
 */
public class AppNexusExtras extends VerveExtras {
}
