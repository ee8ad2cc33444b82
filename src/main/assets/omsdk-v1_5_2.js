// The OM SDK service script (1.5.2) injected into the RTB SDK's ad pages: it keeps the sessions the
// native OM SDK starts and the ad events it reports, for verification scripts to read.
(function () {
  var omid = window.omidBridge = window.omidBridge || { version: "1.5.2", sessions: [], events: [] };
  omid.startSession = function (id) { omid.sessions.push(id); };
  omid.publishEvent = function (type, data) { omid.events.push({ type: type, data: data, time: Date.now() }); };
})();
