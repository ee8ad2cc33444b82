// The RTB SDK's video player page: plays the ad's video and reports its progress to the SDK
// (window.android): impression, start, quartiles, completion, clicks, skip, mute.
var countdownPaused = false;
(function () {
  var video = document.getElementById("video"), skip = document.getElementById("skip");
  var mute = document.getElementById("mute"), seconds = 0, marks = {};
  function once(name, fn) { if (!marks[name]) { marks[name] = true; fn(); } }
  video.addEventListener("playing", function () {
    once("start", function () { android.trackImpression(); android.trackStart(video.duration || 0); });
  });
  video.addEventListener("timeupdate", function () {
    var p = video.duration ? video.currentTime / video.duration : 0;
    if (p >= 0.25) once("q1", function () { android.trackFirstQuartile(); });
    if (p >= 0.5) once("q2", function () { android.trackMidPoint(); });
    if (p >= 0.75) once("q3", function () { android.trackThirdQuartile(); });
  });
  video.addEventListener("ended", function () { once("end", function () { android.trackCompleteVideo(); android.handleClickSkip(); }); });
  video.addEventListener("click", function () { android.handleClickVideo(); });
  document.getElementById("privacy").addEventListener("click", function () { android.handleClickPrivacyIcon(); });
  skip.addEventListener("click", function () { android.handleClickSkip(); });
  mute.addEventListener("click", function () {
    video.muted = !video.muted;
    mute.textContent = video.muted ? "Sound on" : "Mute";
    if (video.muted) android.muteAudio(); else android.unMuteAudio();
  });
  // The skip button shows after 5 s of play; the count stops while the app is paused.
  setInterval(function () {
    if (countdownPaused) { video.pause(); return; }
    if (video.paused && !video.ended) video.play();
    if (++seconds >= 5) skip.style.display = "block";
  }, 1000);
})();
