/*
 * Stand-in (stubs/openweathermap): OpenWeatherMap's current-weather endpoint, GET /data/2.5/weather,
 * for the app's runs and tests, on OWM_PORT (default 9200). It answers from the small table of
 * places in places.json, found by zip=<postal code>,<country>, q=<name or postal code>[,<country>]
 * or id=<city id>, in the units asked for (metric: Celsius, else Fahrenheit), as OpenWeatherMap's
 * JSON. An unknown place gives HTTP 404 with cod "404".
 */
'use strict';

const http = require('http');
const querystring = require('querystring');
const places = require('./places.json');

const PORT = Number(process.env.OWM_PORT || 9200);

function same(a, b) {
  return a.replace(/\s+/g, '').toLowerCase() === b.replace(/\s+/g, '').toLowerCase();
}

function findPlace(query) {
  if (query.id) {
    return places.find((place) => String(place.id) === query.id);
  }
  const [where, country] = (query.zip || query.q || '').split(',');
  return places.find((place) => (!country || same(country, place.country))
    && (query.zip ? [] : [place.name]).concat(place.postal_codes).some((name) => same(name, where)));
}

function weather(place, units) {
  const temp = units === 'metric' ? place.temp_c : Math.round((place.temp_c * 9 / 5 + 32) * 100) / 100;
  return {
    weather: [{ main: place.main, description: place.description }],
    main: { temp, humidity: place.humidity },
    id: place.id,
    name: place.name,
    cod: 200,
  };
}

http.createServer((request, response) => {
  const [path, search] = request.url.split('?');
  const query = querystring.parse(search || '');
  let status = 200;
  let body;
  if (path !== '/data/2.5/weather') {
    status = 404;
    body = { cod: '404', message: 'Internal error' };
  } else {
    const place = findPlace(query);
    if (place) {
      body = weather(place, query.units);
    } else {
      status = 404;
      body = { cod: '404', message: 'city not found' };
    }
  }
  response.writeHead(status, { 'Content-Type': 'application/json' });
  response.end(JSON.stringify(body));
}).listen(PORT, () => console.log(`OpenWeatherMap stand-in listening on http://localhost:${PORT}`));
