package mrhb.unayoa.client.mixin;

import mrhb.unayoa.client.ClientFx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Widens the field of view returned by the game renderer while the client FOV boost is active,
 * capped at 128 degrees. Only applies when the FOV setting is in use.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererFovMixin {
    /**
     * Runs after the vanilla value is computed, so the boost multiplies the final FOV rather than
     * replacing it.
     */
    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void unayoa$projectionFov(class_4184 camera, float partialTick, boolean useFOVSetting,
                                      CallbackInfoReturnable<Double> cir) {
        // Calls without the FOV setting are left alone, so only the view that uses the player's
        // FOV setting widens.
        if (!useFOVSetting) {
            return;
        }
        double boost = ClientFx.fovBoost(partialTick);
        // Boosts at or below 0.005 leave the vanilla value untouched; at 0.25 a 90 degree FOV
        // becomes 112.5, and any result above 128 is clamped to 128.
        if (boost > 0.005) {
            cir.setReturnValue(Math.min(128.0, cir.getReturnValue() * (1.0 + boost)));
        }
    }
}
