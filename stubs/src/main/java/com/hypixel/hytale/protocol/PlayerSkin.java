// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.protocol;

/** A character's look: one item id per part, null where the part is not worn. */
public final class PlayerSkin {
    public String bodyCharacteristic, underwear, face, eyes, ears, mouth, facialHair, haircut, eyebrows, pants,
        overpants, undertop, overtop, shoes, headAccessory, faceAccessory, earAccessory, skinFeature, gloves, cape;

    public PlayerSkin(String bodyCharacteristic, String underwear, String face, String eyes, String ears, String mouth,
                      String facialHair, String haircut, String eyebrows, String pants, String overpants, String undertop,
                      String overtop, String shoes, String headAccessory, String faceAccessory, String earAccessory,
                      String skinFeature, String gloves, String cape) {
        this.bodyCharacteristic = bodyCharacteristic; this.underwear = underwear; this.face = face; this.eyes = eyes;
        this.ears = ears; this.mouth = mouth; this.facialHair = facialHair; this.haircut = haircut;
        this.eyebrows = eyebrows; this.pants = pants; this.overpants = overpants; this.undertop = undertop;
        this.overtop = overtop; this.shoes = shoes; this.headAccessory = headAccessory;
        this.faceAccessory = faceAccessory; this.earAccessory = earAccessory; this.skinFeature = skinFeature;
        this.gloves = gloves; this.cape = cape;
    }
}
