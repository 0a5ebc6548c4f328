/* The ad's MRAID API; calls go to the SDK's inova_android_mraid bridge, events come back from it. */
(function () {
    var bridge = window.inova_android_mraid;
    var state = 'loading', placementType = 'inline', listeners = {}, size = {width: 0, height: 0};
    var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};

    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
    }

    window.mraid = {
        getVersion: function () { return '2.0'; },
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return state !== 'loading' && state !== 'hidden'; },
        getSize: function () { return size; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return listener && l !== listener; });
        },
        expand: function (url) { bridge.expand(url || ''); },
        close: function () { bridge.close(); },
        open: function (url) { bridge.open(url); },
        useCustomClose: function (custom) { expandProperties.useCustomClose = !!custom; bridge.useCustomClose(!!custom); },
        getExpandProperties: function () { return expandProperties; },
        setExpandProperties: function (properties) {
            for (var key in properties) { expandProperties[key] = properties[key]; }
            bridge.setExpandProperties(JSON.stringify(expandProperties));
        },

        /* called by the SDK */
        setPlacementType: function (type) { placementType = type; },
        fireReadyEvent: function () { if (state === 'loading') { state = 'default'; } fire('ready', []); },
        fireStateChangeEvent: function (newState) { state = newState; fire('stateChange', [newState]); },
        fireSizeChangeEvent: function (width, height) { size = {width: width, height: height}; fire('sizeChange', [width, height]); }
    };
})();
