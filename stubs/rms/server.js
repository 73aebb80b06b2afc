/*
 * Stand-in for the RMS real-time message server (not to be had here): socket.io 0.9 (protocol 1)
 * on the loopback address. A client joins and leaves rooms with the events "join" and "leave"
 * ({"channel": "<channel>"}); POST /emit {"channel", "event", "data"} sends the event named
 * "<channel>.<event>" with data to the room, and answers how many clients were in it.
 * Port: RMS_PORT, 18081 unless set.
 */
var http = require('http');

var port = parseInt(process.env.RMS_PORT || '18081', 10);

var server = http.createServer(function (req, res) {
  if (req.method !== 'POST' || req.url !== '/emit') {
    res.writeHead(404);
    res.end();
    return;
  }
  var body = '';
  req.on('data', function (chunk) { body += chunk; });
  req.on('end', function () {
    var message;
    try {
      message = JSON.parse(body);
    } catch (e) {
      res.writeHead(400);
      res.end('{"error":"not json"}');
      return;
    }
    var room = io.sockets.clients(message.channel);
    io.sockets.in(message.channel).emit(message.channel + '.' + message.event, message.data || {});
    res.writeHead(200, {'Content-Type': 'application/json'});
    res.end(JSON.stringify({delivered: room.length}));
  });
});

var io = require('socket.io').listen(server, {log: false});

io.sockets.on('connection', function (socket) {
  socket.on('join', function (args) {
    socket.join(args.channel);
    socket.emit('join_done', {room: args.channel});
  });
  socket.on('leave', function (args) {
    socket.leave(args.channel);
    socket.emit('leave_done', {room: args.channel});
  });
});

server.listen(port, '127.0.0.1', function () {
  console.log('rms listening on ' + port);
});
