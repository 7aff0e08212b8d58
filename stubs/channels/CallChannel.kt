// Stand-in for the Flutter-style host engine's method channels, which can't be had here.
package channels

/** Keeps one call handler per channel name and delivers the host's calls to them. */
class BinaryMessenger {
    private val handlers = HashMap<String, CallChannel.CallHandler>()

    fun setCallHandler(name: String, handler: CallChannel.CallHandler?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    /** A call on a name with no handler is answered not implemented. */
    fun deliver(name: String, call: ChannelCall, reply: CallChannel.Reply) {
        handlers[name]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}

class ChannelCall(val method: String)

class CallChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setCallHandler(handler: CallHandler?) = messenger.setCallHandler(name, handler)

    interface CallHandler {
        fun onMethodCall(call: ChannelCall, result: Reply)
    }

    interface Reply {
        fun success(result: Any?)
        fun notImplemented()
    }
}
