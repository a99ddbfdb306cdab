/* Small stand-in for the overLIB tooltip script, which no package registry serves.
   overlib(html, options...) shows html in a box near the mouse pointer (above it
   with ABOVE; other options are accepted and ignored) and nd() hides the box.
   Both return true, as the page handlers expect. */
var ABOVE = 'ABOVE', HEIGHT = 'HEIGHT', WIDTH = 'WIDTH', FOLLOWMOUSE = 'FOLLOWMOUSE';
var olX = 0, olY = 0, olAbove = false, olBox = null;

function olPlace() {
  olBox.style.left = (olX + 12) + 'px';
  olBox.style.top = Math.max(0, olAbove ? olY - olBox.offsetHeight - 12 : olY + 16) + 'px';
}

document.addEventListener('mousemove', function (e) {
  olX = e.pageX;
  olY = e.pageY;
  if (olBox && olBox.style.visibility == 'visible') olPlace();
});

function overlib(text) {
  if (!olBox) {
    olBox = document.createElement('div');
    olBox.style.cssText = 'position:absolute;z-index:100;padding:2px 4px;'
      + 'background:#ffffe0;border:1px solid #000;font-size:small';
    document.body.appendChild(olBox);
  }
  olAbove = false;
  for (var i = 1; i < arguments.length; i++)
    if (arguments[i] === ABOVE) olAbove = true;
  olBox.innerHTML = text;
  olBox.style.visibility = 'visible';
  olPlace();
  return true;
}

function nd() {
  if (olBox) olBox.style.visibility = 'hidden';
  return true;
}
