/*
 * Stand-in for com.samsung.android.sdk.accessory.SAAuthenticationToken of the Samsung Accessory SDK (a jar from
 * Samsung Developers, served by no registry): the result of a peer authentication, which nothing here asks for.
 */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
