/*
 * Cancels method_5643 on class_1657 from its start while ProjectionRuntime reports the player
 * active, returning false so the original body never runs. Sources matching any of four class_8111
 * keys are always refused. A source with a non-null method_5529 is refused only while
 * frame-dodging, and on a class_3218 level that case also plays a sound at the player and sends a
 * dodge effect. Every other source falls through to the original method.
 */
package mrhb.unayoa.mixin;

import mrhb.unayoa.projection.ProjectionNet;
import mrhb.unayoa.projection.ProjectionRuntime;

import net.minecraft.class_1282;
import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8111;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerHurtMixin {
    @Inject(method = "method_5643", at = @At("HEAD"), cancellable = true)
    private void unayoa$framesIgnorePhysics(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        class_1657 self = (class_1657) (Object) this;
        if (!ProjectionRuntime.isActive(self)) {
            return;
        }
        if (source.method_49708(class_8111.field_42340)
                || source.method_49708(class_8111.field_42345)
                || source.method_49708(class_8111.field_42346)
                || source.method_49708(class_8111.field_42341)) {
            cir.setReturnValue(false);
            return;
        }
        if (source.method_5529() != null && ProjectionRuntime.isFrameDodging(self)) {
            if (self.method_37908() instanceof class_3218 level) {
                level.method_43128(null, self.method_23317(), self.method_23318(), self.method_23321(),
                        class_3417.field_14706, class_3419.field_15248, 0.7f, 1.7f);
                // The effect is placed one unit above method_19538 and carries the player's
                // method_36454 value.
                ProjectionNet.INSTANCE.sendFx(level, self.method_19538().method_1031(0.0, 1.0, 0.0), ProjectionNet.FX_DODGE, self.method_36454());
            }
            cir.setReturnValue(false);
        }
    }
}
