/*
 * Part of the stand-in game server (GameServer.kt): the route sets each part of the SDK talks to.
 */
package server

object Routes {
    fun registerAll() {
        ConfigRoutes.register()
        AccountRoutes.register()
        AccountFlowRoutes.register()
        ApmRoutes.register()
        NativeRoutes.register()
        PayRoutes.register()
        WebRoutes.register()
        UaRoutes.register()
        AerialRoutes.register()
        OssRoutes.register()
        OaidRoutes.register()
        FontRoutes.register()
        PlatformRoutes.register()
    }
}
