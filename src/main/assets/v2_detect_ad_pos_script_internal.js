/* Places the inline ad fragment in the article and reports its position to the SDK's
   MiddleAdAndroidBridge. */
var vrvInlineAd = {animate: false, canShow: false, size: null};

function vrvFragment() {
    return document.getElementById('vrv-inline-ad');
}

/* Reports the fragment's rectangle in page coordinates (CSS pixels). */
function getInlineFragmentOffset() {
    var fragment = vrvFragment();
    if (!fragment) { return; }
    var rect = fragment.getBoundingClientRect();
    var top = Math.round(rect.top + window.pageYOffset), left = Math.round(rect.left + window.pageXOffset);
    MiddleAdAndroidBridge.onImageSizeKnown(JSON.stringify({
        top: top, left: left, bottom: top + Math.round(rect.height), right: left + Math.round(rect.width)}));
}

function bodyOnLoad(animate) {
    vrvInlineAd.animate = animate;
    getInlineFragmentOffset();
}

/* The ad has its size: the fragment opens to it, step by step when animated. */
function setMiddleAdLoadedSize(boundsJson, animate) {
    var fragment = vrvFragment();
    if (!fragment) { return; }
    var bounds = boundsJson ? JSON.parse(boundsJson) : {width: fragment.offsetWidth, height: 250};
    vrvInlineAd.size = bounds;
    if (animate) {
        var height = 0, step = Math.max(1, Math.round(bounds.height / 10));
        var timer = setInterval(function () {
            height = Math.min(bounds.height, height + step);
            fragment.style.height = height + 'px';
            MiddleAdAndroidBridge.onAnimationTick(bounds.width, height);
            if (height >= bounds.height) {
                clearInterval(timer);
                MiddleAdAndroidBridge.onAnimationEnd();
                getInlineFragmentOffset();
            }
        }, 30);
    } else {
        fragment.style.height = bounds.height + 'px';
        MiddleAdAndroidBridge.onResized();
        getInlineFragmentOffset();
    }
}

function setCanShowAd() {
    vrvInlineAd.canShow = true;
}

/* Closes the fragment before the next ad is loaded. */
function resetForNewAd() {
    vrvInlineAd.canShow = false;
    vrvInlineAd.size = null;
    var fragment = vrvFragment();
    if (fragment) { fragment.style.height = '0px'; }
    getInlineFragmentOffset();
}
