// The web Notification API for pages of the workspace, over the elrorioNative message channel
// that MainActivity listens on. Answers arrive as message events whose data is a JSON string.
(function () {
  'use strict';
  var bridge = window.elrorioNative;
  if (!bridge) return;
  var permission = 'default';
  var waiting = [];
  var shown = {};
  // Ids stay fresh across page loads, so a new notification never replaces an older one.
  var lastId = Date.now() % 1000000000;

  function post(message) {
    bridge.postMessage(JSON.stringify(message));
  }

  bridge.addEventListener('message', function (event) {
    var message;
    try {
      message = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    if (message.type !== 'permission') return;
    permission = message.state;
    waiting.splice(0).forEach(function (answer) { answer(permission); });
  });

  class Notification extends EventTarget {
    constructor(title, options) {
      super();
      this.title = String(title);
      this.body = options && options.body ? String(options.body) : '';
      this.onclick = null;
      if (permission !== 'granted') return;
      this.id = ++lastId;
      shown[this.id] = this;
      post({type: 'notify', id: this.id, title: this.title, body: this.body});
    }

    static get permission() {
      return permission;
    }

    static requestPermission(callback) {
      return new Promise(function (resolve) {
        waiting.push(function (state) {
          if (typeof callback === 'function') callback(state);
          resolve(state);
        });
        post({type: 'permission', request: true});
      });
    }

    close() {}
  }

  window.Notification = Notification;
  window.__elrorioNotificationClick = function (id) {
    var notification = shown[id];
    if (!notification) return;
    var event = new Event('click');
    if (typeof notification.onclick === 'function') notification.onclick(event);
    notification.dispatchEvent(event);
  };
  post({type: 'permission'});
})();
