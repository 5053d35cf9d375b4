package com.zenvirel.nxauctionhouse.auctionhouse.model;

/**
 * Display categories for auction house browsing filters.
 * Category matching is derived from the item material name.
 */
public enum AuctionCategory {

    ALL {
        @Override public boolean matches(String materialName) { return true; }
        @Override public String displayName() { return "All"; }
    },

    WEAPONS {
        @Override public boolean matches(String materialName) {
            // Every category except ALL calls toUpperCase, so a null materialName throws
            // NullPointerException.
            String m = materialName.toUpperCase();
            // "_AXE" needs the underscore, so DIAMOND_PICKAXE does not match. BOW must be the whole
            // name, so BOWL does not match.
            return m.contains("SWORD") || m.equals("BOW") || m.contains("CROSSBOW")
                || m.contains("TRIDENT") || m.contains("_AXE");
        }
        @Override public String displayName() { return "Weapons"; }
    },

    TOOLS {
        @Override public boolean matches(String materialName) {
            // Categories are not exclusive. FISHING_ROD matches both TOOLS and FOOD, the latter
            // through "FISH".
            String m = materialName.toUpperCase();
            return m.contains("PICKAXE") || m.contains("SHOVEL") || m.contains("HOE")
                || m.contains("FISHING_ROD") || m.contains("SHEARS")
                || m.equals("FLINT_AND_STEEL");
        }
        @Override public String displayName() { return "Tools"; }
    },

    ARMOR {
        @Override public boolean matches(String materialName) {
            String m = materialName.toUpperCase();
            return m.contains("HELMET") || m.contains("CHESTPLATE")
                || m.contains("LEGGINGS") || m.contains("BOOTS")
                || m.contains("SHIELD") || m.equals("ELYTRA");
        }
        @Override public String displayName() { return "Armor"; }
    },

    FOOD {
        @Override public boolean matches(String materialName) {
            String m = materialName.toUpperCase();
            return m.contains("APPLE") || m.contains("BREAD") || m.contains("BEEF")
                || m.contains("CHICKEN") || m.contains("PORK") || m.contains("FISH")
                || m.contains("CARROT") || m.contains("POTATO") || m.contains("STEW")
                || m.contains("SOUP") || m.contains("CAKE") || m.contains("COOKIE")
                || m.equals("MELON_SLICE") || m.equals("SWEET_BERRIES")
                || m.equals("GLOW_BERRIES") || m.contains("MUSHROOM")
                || m.contains("HONEY") || m.equals("DRIED_KELP");
        }
        @Override public String displayName() { return "Food"; }
    },

    MISC {
        @Override public boolean matches(String materialName) {
            // MISC catches everything that doesn't fit another category
            return !WEAPONS.matches(materialName)
                && !TOOLS.matches(materialName)
                && !ARMOR.matches(materialName)
                && !FOOD.matches(materialName);
        }
        @Override public String displayName() { return "Misc"; }
    };

    /**
     * Returns true if the given material name belongs to this category.
     *
     * @param materialName The Bukkit material name (e.g. "DIAMOND_SWORD")
     */
    public abstract boolean matches(String materialName);

    /** Human-readable label for the category. */
    public abstract String displayName();

    /** Safe name-based factory — returns ALL for unknown or null input. */
    public static AuctionCategory fromString(String name) {
        // Null and empty both map to ALL.
        if (name == null || name.isEmpty()) return ALL;
        try {
            // Matching ignores case, so "weapons" gives WEAPONS. An unknown name such as "blocks"
            // falls back to ALL.
            return AuctionCategory.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return ALL;
        }
    }
}
