package setup

/**
 * What a component is built from: its file store (part 0) and settings cache (part 1).
 */
class ComponentContext(val fileStore: Any?, val settingsCache: Any?)
