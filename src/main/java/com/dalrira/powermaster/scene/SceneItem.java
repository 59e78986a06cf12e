/*
 * Mutable record of a scene's category, display flags and weight.
 */
package com.dalrira.powermaster.scene;

public class SceneItem {
    public String category;
    public boolean show;       //广告是否可以显示
    public boolean hasAdv;     //有广告的情况下才展示对应场景
    public int weight;
}
