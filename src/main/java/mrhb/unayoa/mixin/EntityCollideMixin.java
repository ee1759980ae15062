/*
 * Injects at the return of method_17835 on class_1297 so that, for a class_1657 that
 * ProjectionRuntime reports as phasing, the first and third components of the requested movement
 * replace those of the returned vector, while its second component is kept. Other entities, and
 * players not phasing, get the original result.
 */
package mrhb.unayoa.mixin;

import mrhb.unayoa.projection.ProjectionRuntime;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityCollideMixin {
    /** Ghost through blocks while the phase effect is active. */
    @Inject(method = "method_17835", at = @At("RETURN"), cancellable = true)
    private void unayoa$phaseThroughBlocks(class_243 movement, CallbackInfoReturnable<class_243> cir) {
        class_1297 self = (class_1297) (Object) this;
        if (!(self instanceof class_1657 player) || !ProjectionRuntime.isPhasing(player)) {
            return;
        }
        class_243 result = cir.getReturnValue();
        // restore horizontal movement blocked by collisions, keep the collided vertical movement
        if (result.field_1352 != movement.field_1352 || result.field_1350 != movement.field_1350) {
            // For example, movement (0.3, -0.08, 0.2) returned as (0.0, 0.0, 0.2) becomes (0.3,
            // 0.0, 0.2).
            cir.setReturnValue(new class_243(movement.field_1352, result.field_1351, movement.field_1350));
        }
    }
}
