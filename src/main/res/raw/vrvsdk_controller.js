/* The ad's vrvsdk API; commands go to the SDK's inova_android_vrvsdk bridge with a callback id,
   the SDK answers through the execute* functions. */
(function () {
    var bridge = window.inova_android_vrvsdk;
    var callbacks = {}, nextId = 1, scrollListeners = [], deviceListeners = [];

    function register(callback) {
        var id = 'vrv' + (nextId++);
        callbacks[id] = callback || function () {};
        return id;
    }

    function take(id) {
        var callback = callbacks[id];
        delete callbacks[id];
        return callback;
    }

    function parse(text) {
        try { return JSON.parse(text); } catch (e) { return text; }
    }

    function remove(list, listener) {
        var i = list.indexOf(listener);
        if (i >= 0) { list.splice(i, 1); }
    }

    window.vrvsdk = {
        canOpen: function (url, cb) { bridge.canOpen(url, register(cb)); },
        scheduleLocalNotification: function (text, date, cb) { bridge.scheduleLocalNotification(text, date, register(cb)); },
        setWindowTransparent: function (cb) { bridge.setWindowTransparent(register(cb)); },
        getMediaPlaybackRequiresUserAction: function (cb) { bridge.getMediaPlaybackRequiresUserAction(register(cb)); },
        setTouchIgnoreZones: function (zones, cb) { bridge.setTouchIgnoreZones(JSON.stringify(zones || []), register(cb)); },
        sendScrollDataEvent: function (cb) { bridge.sendScrollDataEvent(register(cb)); },
        getStyling: function (cb) { bridge.getStyling(register(cb)); },
        requestNewBounds: function (bounds, attributes, cb) {
            bridge.requestNewBounds(JSON.stringify(bounds), JSON.stringify(attributes || {}), register(cb));
        },
        subscribeScrollDataListener: function (listener) { scrollListeners.push(listener); bridge.subscribeScrollDataListener(register()); },
        unsubscribeScrollDataListener: function (listener) { remove(scrollListeners, listener); bridge.unsubscribeScrollDataListener(register()); },
        subscribeDeviceAttributesListener: function (listener) { deviceListeners.push(listener); bridge.subscribeDeviceAttributesListener(register()); },
        unsubscribeDeviceAttributesListener: function (listener) { remove(deviceListeners, listener); bridge.unsubscribeDeviceAttributesListener(register()); },
        getDeviceAttributes: function (cb) { bridge.getDeviceAttributes(register(cb)); },
        userLocation: function (cb) { bridge.userLocation(register(cb)); },
        share: function (service, text, url, imageUrl, cb) { bridge.share(service, text, url, imageUrl, register(cb)); },

        /* called by the SDK */
        executeStandardCallback: function (result, id) { var cb = take(id); if (cb) { cb(parse(result)); } },
        executeScrollEventListeners: function (data) {
            var value = parse(data);
            scrollListeners.slice().forEach(function (listener) { listener(value); });
        },
        executeDeviceAttributesListeners: function (data) {
            var value = parse(data);
            deviceListeners.slice().forEach(function (listener) { listener(value); });
        },
        executeRequestNewBoundsCallback: function (executed, error, bounds, id) {
            var cb = take(id);
            if (cb) { cb(executed, error === 'null' ? null : error, bounds === 'null' ? null : parse(bounds)); }
        }
    };

    /* Sizes the ad's page to the given bounds, or back to the whole view. */
    window.fitToBounds = function (bounds) {
        var style = document.body.style;
        style.width = bounds ? bounds.width + 'px' : '100%';
        style.height = bounds ? bounds.height + 'px' : '100%';
    };
})();
