const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');
const path = require('node:path');

const shim = fs.readFileSync(path.join(__dirname, '../../main/res/raw/notification_shim.js'), 'utf8');

test('the shim gives the page Notification over elrorioNative', async () => {
  const posted = [];
  const native = new EventTarget();
  native.postMessage = (data) => posted.push(JSON.parse(data));
  const answer = (state) => native.dispatchEvent(new MessageEvent('message', {data: JSON.stringify({type: 'permission', state})}));
  const window = {elrorioNative: native};
  vm.runInNewContext(shim, {window, EventTarget, Event, Promise, JSON, Date, String});

  assert.deepStrictEqual(posted.shift(), {type: 'permission'});
  assert.strictEqual(window.Notification.permission, 'default');
  new window.Notification('ignored');
  assert.strictEqual(posted.length, 0);

  let called;
  const request = window.Notification.requestPermission((state) => { called = state; });
  assert.deepStrictEqual(posted.shift(), {type: 'permission', request: true});
  answer('granted');
  assert.strictEqual(await request, 'granted');
  assert.strictEqual(called, 'granted');

  const first = new window.Notification('Hi', {body: 'there'});
  const second = new window.Notification('Again');
  assert.deepStrictEqual(posted.shift(), {type: 'notify', id: first.id, title: 'Hi', body: 'there'});
  assert.ok(first.id > 0 && second.id !== first.id);

  let clicks = 0;
  first.onclick = () => clicks++;
  first.addEventListener('click', () => clicks++);
  window.__elrorioNotificationClick(first.id);
  assert.strictEqual(clicks, 2);
});
