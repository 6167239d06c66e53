/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.List;

/** Marks an entity as an NPC: its role (index and name in the role assets) and that role's live state. */
public class NPCEntity implements Component<EntityStore>, INonPlayerCharacter {
    private static final ComponentType<EntityStore, NPCEntity> TYPE =
            EntityStore.REGISTRY.registerComponent(NPCEntity.class, NPCEntity::new);

    private final int roleIndex;
    private final String roleName;
    private final Role role;

    private NPCEntity() {
        this(Integer.MIN_VALUE, "", new Role(List.of()));
    }

    public NPCEntity(int roleIndex, String roleName, Role role) {
        this.roleIndex = roleIndex;
        this.roleName = roleName;
        this.role = role;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public String getRoleName() {
        return roleName;
    }

    public Role getRole() {
        return role;
    }

    @Override
    public NPCEntity clone() {
        return new NPCEntity(roleIndex, roleName, role);
    }
}
