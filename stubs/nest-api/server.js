/*
 * Stand-in (stubs/nest-api): the Nest API and its sign-in, for the app's runs and tests.
 *
 * One port (NEST_API_PORT, default 9100) serves
 * - the Nest data tree as a Firebase database (npm firebase-server), seeded from seed.json, which
 *   the app's Firebase client reaches at http://localhost:PORT. Reads need a signed-in token; writes
 *   go only to the fields the API lets products change, and thermostat targets follow the API's
 *   rules: none in eco or off mode, low and high only in heat-cool mode, a target only outside it,
 *   and no more than RATE_LIMIT changes a minute per thermostat ("blocked"). A refusal carries the
 *   API's JSON error. An accepted target in one scale is copied to the other. Nothing is commanded:
 *   the tree is all there is.
 * - GET /login/oauth2?client_id&state: the sign-in page, with Accept and Deny links; Accept
 *   redirects to the product's redirect URL with a code, Deny without one.
 * - POST /oauth2/access_token (code, client_id, client_secret, grant_type=authorization_code): the
 *   token endpoint; it answers {access_token, expires_in}. Codes are good once.
 * - DELETE /oauth2/access_tokens/<token>: revokes a token; connections signed in with it are told
 *   (the Firebase client's onAuthRevoked).
 * - POST /admin/reset: back to the seed data (or to the tree in the JSON body), with no codes,
 *   revocations or rate counts.
 */
'use strict';

const crypto = require('crypto');
const http = require('http');
const querystring = require('querystring');
const jwt = require('jwt-simple');
const FirebaseServer = require('firebase-server');
const seed = require('./seed.json');

const PORT = Number(process.env.NEST_API_PORT || 9100);
const RATE_LIMIT = Number(process.env.RATE_LIMIT || 5);
const TOKEN_LIFETIME_SECONDS = 315360000;
// The products that may sign users in, by client id. This one is the app's.
const CLIENTS = {
  YOUR_CLIENT_ID: { secret: 'YOUR_CLIENT_SECRET', redirectUrl: 'https://www.google.com' },
};

const canWrite = { '.write': 'auth != null && data.exists()' };
const RULES = {
  rules: {
    '.read': 'auth != null',
    devices: {
      thermostats: {
        $device: fields(['target_temperature_f', 'target_temperature_c', 'target_temperature_low_f',
          'target_temperature_low_c', 'target_temperature_high_f', 'target_temperature_high_c']),
      },
      cameras: { $device: fields(['is_streaming']) },
    },
    structures: {
      $structure: { away: canWrite, eta: { '.write': 'auth != null && data.parent().exists()' } },
    },
  },
};
const TARGET_PATH = /^\/?devices\/thermostats\/([^/]+)\/(target_temperature(?:_low|_high)?)_([fc])$/;

const secret = crypto.randomBytes(32).toString('hex');
let codes = new Map();
let revoked = new Set();
let targetWrites = new Map();
const sockets = new Set();
let database;

function fields(names) {
  const rules = {};
  names.forEach((name) => { rules[name] = canWrite; });
  return rules;
}

// Sees each client message first: records the token a connection signs in with, and refuses the
// thermostat target writes that the API refuses.
const handleConnection = FirebaseServer.prototype.handleConnection;
FirebaseServer.prototype.handleConnection = function (ws) {
  sockets.add(ws);
  ws.on('close', () => sockets.delete(ws));
  const on = ws.on.bind(ws);
  ws.on = (event, handler) => on(event, event !== 'message' ? handler : (data) => {
    let message;
    try {
      message = JSON.parse(data.toString());
    } catch (e) {
      return handler(data);
    }
    const request = message.t === 'd' ? message.d : {};
    if (request.a === 'auth') {
      ws.token = request.b.cred;
    }
    const refusal = request.a === 'p' && ws.token && !revoked.has(ws.token) && refuseTarget(request.b.p, request.b.d);
    if (!refusal) {
      return handler(data);
    }
    ws.send(JSON.stringify({ t: 'd', d: { r: request.r, b: { s: 'permission_denied', d: JSON.stringify(refusal) } } }));
  });
  handleConnection.call(this, ws);
};

// The API's error for a thermostat target write it refuses, or null. An accepted write's value is
// copied to the other scale.
function refuseTarget(path, value) {
  const match = TARGET_PATH.exec(path || '');
  if (!match) {
    return null;
  }
  const [, deviceId, target, scale] = match;
  const thermostat = database.targaryen.snapshot(`devices/thermostats/${deviceId}`).val();
  if (!thermostat) {
    return null; // the rules refuse it
  }
  const mode = thermostat.hvac_mode;
  const error = (message) => ({ error: message, message, instance: crypto.randomUUID() });
  if (mode === 'eco' || mode === 'off' || (target === 'target_temperature') === (mode === 'heat-cool')) {
    return error(`Cannot change ${target} in ${mode} mode`);
  }
  const now = Date.now();
  const writes = (targetWrites.get(deviceId) || []).filter((time) => time > now - 60000);
  if (writes.length >= RATE_LIMIT) {
    return { error: 'Too many requests', message: 'blocked', instance: crypto.randomUUID() };
  }
  targetWrites.set(deviceId, writes.concat(now));
  const other = scale === 'f' ? Math.round((value - 32) * 5 / 9 * 2) / 2 : Math.round(value * 9 / 5 + 32);
  database.baseRef.child(`devices/thermostats/${deviceId}/${target}_${scale === 'f' ? 'c' : 'f'}`).set(other);
  return null;
}

function issueToken(clientId) {
  const now = Math.floor(Date.now() / 1000);
  const token = jwt.encode({ v: 0, iat: now, exp: now + TOKEN_LIFETIME_SECONDS, d: { uid: 'user', client_id: clientId } }, secret);
  database.baseRef.child('metadata/access_token').set(token);
  return token;
}

function revoke(token) {
  revoked.add(token);
  sockets.forEach((ws) => {
    if (ws.token === token) {
      ws.token = null;
      ws.send(JSON.stringify({ t: 'd', d: { a: 'ac', b: { s: 'expired_token', d: 'The access token was revoked.' } } }));
    }
  });
}

function reset(data) {
  database.baseRef.set(data);
  database.targaryen = database.targaryen.with({ data });
  codes = new Map();
  revoked = new Set();
  targetWrites = new Map();
}

function send(response, status, body, headers) {
  response.writeHead(status, Object.assign({ 'Content-Type': 'application/json' }, headers));
  response.end(typeof body === 'string' ? body : JSON.stringify(body));
}

function redirect(response, url, params) {
  response.writeHead(302, { Location: `${url}?${querystring.stringify(params)}` });
  response.end();
}

function signInPage(query) {
  const params = querystring.escape(query.client_id) + '&state=' + querystring.escape(query.state || '');
  return '<!DOCTYPE html>\n<html><head><title>Works with Nest</title></head><body>\n'
    + '<h1>Allow this product to see and change your Nest home?</h1>\n'
    + `<p><a id="accept" href="/login/oauth2/accept?client_id=${params}">Accept</a></p>\n`
    + `<p><a id="deny" href="/login/oauth2/deny?client_id=${params}">Deny</a></p>\n`
    + '</body></html>\n';
}

function handleRequest(request, response, body) {
  const [path, search] = request.url.split('?');
  const query = querystring.parse(search || '');
  const client = CLIENTS[query.client_id];
  if (request.method === 'GET' && path.startsWith('/login/oauth2')) {
    if (!client) {
      return send(response, 400, 'Unknown client', { 'Content-Type': 'text/plain' });
    }
    if (path === '/login/oauth2') {
      return send(response, 200, signInPage(query), { 'Content-Type': 'text/html' });
    }
    if (path === '/login/oauth2/accept') {
      const code = crypto.randomBytes(8).toString('hex').toUpperCase();
      codes.set(code, query.client_id);
      return redirect(response, client.redirectUrl, { state: query.state, code });
    }
    if (path === '/login/oauth2/deny') {
      return redirect(response, client.redirectUrl, { state: query.state, error: 'access_denied' });
    }
  }
  if (request.method === 'POST' && path === '/oauth2/access_token') {
    const form = Object.assign({}, query, querystring.parse(body));
    const known = CLIENTS[form.client_id];
    if (!known || known.secret !== form.client_secret || form.grant_type !== 'authorization_code'
        || codes.get(form.code) !== form.client_id) {
      return send(response, 400, { error: 'oauth2_error', error_description: 'authorization code not found' });
    }
    codes.delete(form.code);
    return send(response, 200, { access_token: issueToken(form.client_id), expires_in: TOKEN_LIFETIME_SECONDS });
  }
  if (request.method === 'DELETE' && path.startsWith('/oauth2/access_tokens/')) {
    revoke(decodeURIComponent(path.substring('/oauth2/access_tokens/'.length)));
    return send(response, 204, '');
  }
  if (request.method === 'POST' && path === '/admin/reset') {
    reset(body ? JSON.parse(body) : seed);
    return send(response, 204, '');
  }
  return send(response, 404, { error: 'not found' });
}

const httpServer = http.createServer((request, response) => {
  let body = '';
  request.on('data', (chunk) => { body += chunk; });
  request.on('end', () => handleRequest(request, response, body));
});

httpServer.listen(PORT, () => {
  database = new FirebaseServer({ server: httpServer }, `localhost:${PORT}`, seed);
  database.setAuthSecret(secret);
  database.setRules(RULES);
  const decode = database.tokenValidator.decode;
  database.tokenValidator.decode = (token, noVerify) => {
    if (revoked.has(token)) {
      throw new Error('revoked token');
    }
    return decode(token, noVerify);
  };
  console.log(`Nest API stand-in listening on http://localhost:${PORT}`);
});
