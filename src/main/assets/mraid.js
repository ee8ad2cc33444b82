// MRAID 3.0 for the RTB SDK's ad web views. The SDK drives it through window.mraidBridge
// (ready, state and viewability events); the ad uses window.mraid.
(function () {
  var state = "loading", viewable = false, listeners = {};
  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args); });
  }
  function param(query, name) {
    var m = new RegExp("(?:^|&)" + name + "=([^&]*)").exec(query || "");
    return m ? decodeURIComponent(m[1]) : "";
  }
  window.mraid = {
    getVersion: function () { return "3.0"; },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    getPlacementType: function () { return "inline"; },
    addEventListener: function (e, l) { (listeners[e] = listeners[e] || []).push(l); },
    removeEventListener: function (e, l) { listeners[e] = (listeners[e] || []).filter(function (x) { return x !== l; }); },
    open: function (url) { window.location.href = url; },
    close: function () { if (window.android && android.enableCloseActivity) android.enableCloseActivity(); },
    useCustomClose: function () {},
    expand: function () {},
    resize: function () {}
  };
  window.mraidBridge = {
    fireMraidReadyEvent: function () { fire("ready"); },
    fireMraidStateChangeEvent: function (q) { state = param(q, "newAdState"); fire("stateChange", state); },
    fireMraidViewabilityChangeEvent: function (q) { viewable = param(q, "isVisibleState") === "true"; fire("viewableChange", viewable); },
    open: function () { fire("open"); }
  };
})();
