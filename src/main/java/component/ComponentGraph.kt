package component

/**
 * The providers of a component, as TaskHandler.buildComponent wires them.
 */
class ComponentGraph {
    var self: ComponentGraph? = null
    var inputFactory: Any? = null
    var cache: Any? = null
    var preconditions: Any? = null
    var fileStore: Any? = null
    var coordinator: Any? = null
    var controller: Any? = null
}
