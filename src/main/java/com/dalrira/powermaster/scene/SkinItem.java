/*
 * Mutable holder for a single skin id.
 */
package com.dalrira.powermaster.scene;

public class SkinItem {
    public int skinId;
}
