/*
 * Defines the store's fixed set of categories, each with a lookup key, a Chinese display name and
 * a path whose first segment is either games or applications. The companion object splits them
 * into those two groups.
 */
package com.selradex.store.model

/**
 * 分类类型枚举
 * 
 * @property key 分类键
 * @property displayName 显示名称
 * @property path 分类路径
 */
enum class CategoryType(val key: String, val displayName: String, val path: String) {
    // 游戏分类
    ACTION("action", "动作游戏", "games/action"),
    ARCADE("arcade", "街机游戏", "games/arcade"),
    PUZZLE("puzzle", "解谜游戏", "games/puzzle"),
    CASUAL("casual", "休闲游戏", "games/casual"),
    
    // 应用分类
    UTILITIES("utilities", "工具", "applications/utilities"),
    /**
     * The key and path use a hyphen where the constant name uses an underscore, so key lookups
     * must use "photo-video".
     */
    PHOTO_VIDEO("photo-video", "摄影与录像", "applications/photo-video"),
    PRODUCTIVITY("productivity", "效率", "applications/productivity"),
    ENTERTAINMENT("entertainment", "娱乐", "applications/entertainment"),
    SOCIAL("social", "社交", "applications/social"),
    EDUCATION("education", "教育", "applications/education");
    
    companion object {
        /**
         * These lists are written out by hand, so a new constant appears in neither group until it
         * is added here.
         */
        fun getGamesCategories(): List<CategoryType> = listOf(
            ACTION,
            ARCADE,
            PUZZLE,
            CASUAL
        )
        
        fun getApplicationsCategories(): List<CategoryType> = listOf(
            UTILITIES,
            PHOTO_VIDEO,
            PRODUCTIVITY,
            ENTERTAINMENT,
            SOCIAL,
            EDUCATION
        )
    }
}
